/*
 * Declares two no-argument group member jobs, one for incremental and one for full files.
 */
package com.telnonor.boss.service;

public interface GroupMemIncrService {

    public void analyseGroupMemFiles();
    
    public void analyseGroupMemFullFiles();





}
