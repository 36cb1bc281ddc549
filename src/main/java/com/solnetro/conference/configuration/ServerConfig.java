/*
 * Names three server environments, DEV, SQA and PRODUCTION, as enum constants.
 */
package com.solnetro.conference.configuration;

public enum ServerConfig {
    DEV,
    SQA,
    PRODUCTION,
}
