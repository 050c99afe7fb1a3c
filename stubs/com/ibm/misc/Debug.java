// Stand-in for com.ibm.misc.Debug, the vendor's trace facility, which is not served by any
// registry. Written from its callers: tracing is on for an option named in the system property
// com.ibm.misc.debug (a comma list, "all" for every option), and each call prints one line.
package com.ibm.misc;

public class Debug {
    private final String option;

    private Debug(String option) {
        this.option = option;
    }

    /**
     * @return a tracer for the option, or null when tracing is off for it
     */
    public static Debug getInstance(String option) {
        String options = System.getProperty("com.ibm.misc.debug");
        if (options == null) {
            return null;
        }
        for (String name : options.split(",")) {
            name = name.trim();
            if (name.equalsIgnoreCase("all") || name.equalsIgnoreCase(option)) {
                return new Debug(option);
            }
        }
        return null;
    }

    public void entry(long type, String className, String methodName, Object arg) {
        print(type, className, methodName, "entry " + arg);
    }

    public void exit(long type, String className, String methodName) {
        print(type, className, methodName, "exit");
    }

    public void text(long type, String className, String methodName, String text) {
        print(type, className, methodName, text);
    }

    private void print(long type, String className, String methodName, String text) {
        System.out.println("[" + option + " 0x" + Long.toHexString(type) + "] " + className
                + "." + methodName + ": " + text);
    }
}
