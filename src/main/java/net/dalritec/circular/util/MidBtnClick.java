/*
 * Six plain constants with no fields or behaviour of their own.
 */
package net.dalritec.circular.util;

public enum MidBtnClick {
    CURRENTGENERATION,
    ALLGENERATION,
    CHART,
    ANALYSIS,
    DEFAULT,
    UNKNOWN,
}
