package com.zalsaren.ispirometry.MirDataTypes;

/**
 * Base of the recorded trial kinds: ActivityTrial and OximetryTrial extend it, and Session keeps
 * its zalsaren trials typed as this class.
 */
public class Trial {
}
