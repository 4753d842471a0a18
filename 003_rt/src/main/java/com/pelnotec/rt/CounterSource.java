package com.pelnotec.rt;

public class CounterSource {
}
