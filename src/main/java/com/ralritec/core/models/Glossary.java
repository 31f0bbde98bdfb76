/*
 * Named collection of glossary terms. It is a plain holder: the list is kept by reference, with no
 * checks.
 */
package com.ralritec.core.models;

import java.util.List;

public class Glossary {
    private String name;
    private List<GlossaryTerm> terms;

    public String getName() {
        return name;
    }

    public List<GlossaryTerm> getTerms() {
        return terms;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTerms(List<GlossaryTerm> terms) {
        this.terms = terms;
    }
}
