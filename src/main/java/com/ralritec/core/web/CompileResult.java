package com.ralritec.core.web;

/**
 * Output of running a playground code on the server.
 */
public class CompileResult extends ServiceResult {
    private String output;

    public String getOutput() {
        return output;
    }
}
