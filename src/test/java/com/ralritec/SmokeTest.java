package com.ralritec;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void builds() {
    }
}
