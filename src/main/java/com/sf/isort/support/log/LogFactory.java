/*
 * Holds one shared log4j logger, named "other", for general use.
 */
package com.sf.isort.support.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogFactory {

    public static final Logger otherLogger = LogManager.getLogger("other");
}
