package com.fenterex.notes;

/**
 * Data kept for the life of the application (StickyApplication.mAppData).
 */
public class AppData {
}
