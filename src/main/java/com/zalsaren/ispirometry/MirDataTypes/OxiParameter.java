/*
 * Parameter subtype for oximetry results, adding nothing to its base.
 */
package com.zalsaren.ispirometry.MirDataTypes;

public class OxiParameter extends Parameter {
}
