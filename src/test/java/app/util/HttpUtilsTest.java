/*
 * Checks that HttpUtils.cancelCallsByTag cancels the call already running and the calls still
 * waiting in the OkHttp dispatcher queue, as long as they carry the same request tag.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;

public class HttpUtilsTest {

	@Test
	public void cancelsEveryCallWithTheTag() throws Exception {
		// Port 0 lets the system pick a free port, so the test never clashes with another
		// listener.
		try (ServerSocket server = new ServerSocket(0)) { // takes the connection and never answers
			OkHttpClient client = new OkHttpClient();
			client.dispatcher().setMaxRequests(1); // one call runs, two wait in the queue
			Request request = new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort() + "/").tag("upload").build();
			List<Call> calls = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				Call call = client.newCall(request);
				call.enqueue(new Callback() {
					public void onFailure(Call c, java.io.IOException e) {}
					public void onResponse(Call c, Response r) {}
				});
				calls.add(call);
			}
			// This runs right after enqueueing, while one call hangs on the silent socket and two
			// are queued, so all three states must end cancelled.
			HttpUtils.cancelCallsByTag(client, "upload");
			for (Call call : calls) assertTrue(call.isCanceled());
		}
	}
}
