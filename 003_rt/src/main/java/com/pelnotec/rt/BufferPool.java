package com.pelnotec.rt;

public class BufferPool {
}
