package com.alterel.tm.kdh.web.model;

/**
 * Load task kept by LoadRepository.
 */
public class LoadTask {
}
