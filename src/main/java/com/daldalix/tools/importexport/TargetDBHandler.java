package com.daldalix.tools.importexport;

/**
 * The target database that an import or export writes to; CloudScapeDictionary holds one.
 */
public class TargetDBHandler {
}
