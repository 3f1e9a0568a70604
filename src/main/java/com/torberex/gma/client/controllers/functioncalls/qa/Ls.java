/*
 * Lists the names in a directory that match a simple glob and replies with them joined by
 * newlines. An empty path means the current directory, and an empty filter means ".*", which
 * matches every name.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.os.PatternMatcher;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.FilenameFilter;

public class Ls extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length != 2) {
            throwIllegalArgumentException(Arg.TWO);
        }
        String path = (String) args[0];
        String filter = (String) args[1];
        Log.d("[CLIENT][CONTROLLER] QA: list '", path, "/", filter);
        if (path.isEmpty()) {
            path = ".";
        }
        if (filter.isEmpty()) {
            filter = ".*";
        }
        // In PATTERN_SIMPLE_GLOB, '.' matches any character and '*' repeats the character before
        // it. So "log.*" matches "log1.txt".
        final PatternMatcher matcher = new PatternMatcher(filter, PatternMatcher.PATTERN_SIMPLE_GLOB);
        File f = new File(path);
        File files[] = f.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                Log.v("public boolean accept(dir='", dir, "', filename='", filename, "')");
                return matcher.match(filename);
            }
        });

        StringBuilder sb = new StringBuilder();
        // listFiles returns null when the path isn't a readable directory. That gives an empty
        // reply, the same as a directory with no matches.
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                sb.append(files[i].getName());
                // No separator follows the last name, so files a and b give "a\nb".
                if (i < (files.length - 1)) {
                    sb.append('\n');
                }
            }
        }

        returnValues(sb.toString());
    }

}
