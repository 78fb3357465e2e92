/*
 * Stand-in for the il2cpp bootstrap library, which makes the Unity player load its code and data
 * from another folder on its next start. That library belongs to the engine's start-up and is not
 * on these machines; this stand-in only checks the folder it is handed.
 */
package io.github.noodle1983;

import java.io.File;

public class Boostrap {

    /**
     * Returns null when dataDir is an existing folder, else a message that names it.
     */
    public static String useDataDir(String dataDir, int pid) {
        if (new File(dataDir).isDirectory()) {
            return null;
        }
        return "data dir not found: " + dataDir;
    }
}
