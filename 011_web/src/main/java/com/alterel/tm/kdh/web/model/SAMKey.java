package com.alterel.tm.kdh.web.model;

/**
 * SAM key kept by SAMKeyRepository.
 */
public class SAMKey {
}
