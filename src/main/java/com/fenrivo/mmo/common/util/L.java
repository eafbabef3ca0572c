/*
 * Static logging facade over SLF4J. The d methods discard their messages. The error and info
 * methods forward to SLF4J and pass the throwable only when it is non-null.
 */
package com.fenrivo.mmo.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L {

    // Debug output is disabled.
    public static void d(String logMessage, Throwable throwable) {
    }


    /**
     * This delegates to the two-argument form, whose body is empty, so nothing is logged.
     */
    public static void d(String logMessage) {
        d(logMessage, null);
    }

    public static void error(String logMessage, Throwable throwable) {
        // The logger is looked up by the fixed name "TAG" on every call, so all output appears
        // under one logger name.
        Logger logger = LoggerFactory.getLogger("TAG");
        if(throwable != null){
            logger.error(logMessage, throwable);
        }else{
            logger.error(logMessage);
        }
    }

    /**
     * Logs a message at error level.
     *
     * @param logMessage Message to be logged.
     */
    public static void error(String logMessage) {
        error(logMessage, null);
    }


    public static void info(String logMessage, Throwable throwable) {
        Logger logger = LoggerFactory.getLogger("TAG");
        if(throwable != null){
            logger.info(logMessage, throwable);
        }else{
            logger.info(logMessage);
        }
    }
    public static void info(String logMessage) {
        info(logMessage, null);
    }
}
