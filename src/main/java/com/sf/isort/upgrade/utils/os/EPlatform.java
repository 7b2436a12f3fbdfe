/*
 * Operating system families that OSInfo sorts the running system into.
 */
package com.sf.isort.upgrade.utils.os;

public enum EPlatform {
    Windows, Linux, Mac_OS, Others
}
