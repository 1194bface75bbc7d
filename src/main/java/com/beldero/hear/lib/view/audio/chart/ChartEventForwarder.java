/*
 * Forwards poll events from the chart renderer to the owning ChartView's callback, passing itself
 * as the source, redrawing on type 6 and ignoring everything after destroy.
 */
package com.beldero.hear.lib.view.audio.chart;

import android.os.Bundle;

import app.callback.PollCallback;

class ChartEventForwarder implements PollCallback {

	final ChartView chartView;

	ChartEventForwarder(ChartView view) {
		this.chartView = view;
	}
	
	@Override
	public void onPoll(final Object view, int type, Bundle data, final Object tag) {
		if (chartView.destroyed) return;

		// 类型6时重绘视图
		if (type == 6)
			chartView.invalidate();

		if (chartView.callback != null)
			chartView.callback.onPoll(this, type, data, tag);
	}
}
