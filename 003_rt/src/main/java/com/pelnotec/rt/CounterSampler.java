package com.pelnotec.rt;

public class CounterSampler extends CounterSource {
}
