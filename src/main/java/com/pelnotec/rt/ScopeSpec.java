package com.pelnotec.rt;

import java.util.Set;

/**
 * A parsed topology scope, SCOPE:tag:value1:value2..., where SCOPE is TOPOLOGY, EDGE or CORE:
 * the agents and ports of topology nodes whose tag holds one of the values.
 */
public record ScopeSpec(String name, String path, Set<String> matches) {
}
