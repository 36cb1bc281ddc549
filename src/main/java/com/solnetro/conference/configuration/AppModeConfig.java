/*
 * Lists the three modes the app can run in: debug, SQA and production.
 */
package com.solnetro.conference.configuration;

public enum AppModeConfig {
    DEBUG, SQA, PRODUCTION
}
