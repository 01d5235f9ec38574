/*
 * Holds a log tag and a prefix. When no prefix is given, it becomes the simple name of the first
 * stack-frame class that is not the VM stack, Thread or Logger itself, which is the class
 * constructing the logger.
 */
package com.dorrinor.swapstyle.env;

import java.util.HashSet;
import java.util.Set;

public final class Logger {
    private static final Set<String> ignoredClassNames;

    static {
        ignoredClassNames = new HashSet<String>(3);

        ignoredClassNames.add("dalvik.system.VMStack");
        ignoredClassNames.add("java.lang.Thread");
        ignoredClassNames.add(Logger.class.getCanonicalName());
    }

    private final String tag;
    private final String prefix;

    private int stackDepth = 3;

    public Logger() {
        this("swapstyle", null);
    }

    public Logger(String tag, String prefix) {
        this.tag = tag;

        if (prefix == null) {
            prefix = getCallerClassName();
        }

        // A non-empty prefix gets ": " appended, so "Foo" becomes "Foo: "; an empty one stays
        // empty.
        this.prefix = prefix.length() > 0 ? prefix + ": " : prefix;
    }

    private static String getCallerClassName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for (StackTraceElement e : stackTrace) {
            String name = e.getClassName();

            if (!ignoredClassNames.contains(name)) {
                String[] split = name.split("\\.");

                // Keeps the text after the last dot, so "a.b.Foo" gives "Foo".
                return split[split.length - 1];
            }
        }

        return Logger.class.getSimpleName();
    }
}
