/*
 * Hands out one shared Logger whose tag is "CrowCity".
 */
package com.privalio.uiadapter.logger;

public class LoggerFactory {

    private static final Logger DEFAULT = new Logger("CrowCity");

    public static Logger getDefault() {
        return DEFAULT;
    }
}
