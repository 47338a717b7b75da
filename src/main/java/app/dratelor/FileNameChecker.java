/*
 * Checker that compares the trimmed target name to fileName, ignoring case, and returns 1 on a
 * match and 3 otherwise. The nested factory creates fresh instances.
 */
package app.dratelor;

import java.io.File;

public class FileNameChecker implements Checker {
    @Override
    public int check(String site, File file, String targetFileName, String fileName) {
        // A null target becomes empty, so it matches only an empty fileName.
        if (targetFileName == null)
            targetFileName = "";
        return targetFileName.trim().equalsIgnoreCase(fileName) ? 1 : 3;
    }

    static class CheckerFactory implements Checker.Factory {

        @Override
        public Checker create() {
            return new FileNameChecker();
        }
    }
}
