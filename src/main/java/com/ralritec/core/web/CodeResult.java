package com.ralritec.core.web;

import com.ralritec.core.models.Code;

import java.util.List;

/**
 * A playground code, or a page of codes.
 */
public class CodeResult extends ServiceResult {
    private Code code;
    private List<Code> codes;

    public Code getCode() {
        return code;
    }

    public List<Code> getCodes() {
        return codes;
    }
}
