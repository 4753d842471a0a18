package com.pelnotec.rt;

public class AgentState {
}
