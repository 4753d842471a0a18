package com.pelnotec.rt;

public class Datagram {
}
