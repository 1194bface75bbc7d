package app.util;

import java.io.File;

public final class FileUtil {

    /**
     *
     * @param file The file or directory to delete
     * @return <code>true</code> if the deletion was successful
     *         otherwise <code>false</code>
     */
    public static final boolean deleteRecursively(File file) {
        if (null == file) return false;

        // Children go first because File.delete fails on a non-empty directory. Child failures are
        // ignored and show only as false for the top entry.
        File[] files = file.listFiles();
        if(files != null) {
            for(File f : files)
                deleteRecursively(f);
        }

        return file.delete();
    }
}
