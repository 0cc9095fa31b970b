/*
 * Shared debug switch for the planner package; while it is false, code guarded by it is skipped.
 */
package com.zentetec.servlet.tools.retirementplanner;

public class RetirementPlanDebugger {
    public final static boolean DEBUG = false;
}
