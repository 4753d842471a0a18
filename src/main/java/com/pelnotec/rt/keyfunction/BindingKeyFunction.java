/*
 * Evaluates an inner function against a wrapper context that layers a map of named functions over
 * the caller's context. A key lookup first checks the map and evaluates the bound function against
 * the same wrapper, so bindings can refer to one another. Unbound keys, the agent and lookup calls
 * pass through to the wrapped context.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;
import com.pelnotec.rt.Records;

import java.util.Map;

/**
 * Adds local key function bindings layered over the provided context.
 */
final class BindingKeyFunction extends KeyFunction {

    public static final String FUNCTION_TAG = "_FUN";

    private static final class BindingContext implements KeyContext {

        final Map<String, KeyFunction> functions;
        final KeyContext context;

        BindingContext(KeyContext context, Map<String, KeyFunction> functions) {
            this.functions = functions;
            this.context = context;
        }

        @Override
        public Records.AgentAddress getAgent() {
            return context.getAgent();
        }

        @Override
        public Object lookup(String agent, String value) {
            return context.lookup(agent, value);
        }

        @Override
        public Object getObject(String key) {
            KeyFunction f = functions.get(key);
            // A bound function is evaluated with this wrapper, not the outer context, so its own
            // key lookups also see the map.
            return f == null ? context.getObject(key) : f.evaluate(this);
        }

        @Override
        public String getString(String key) {
            KeyFunction f = functions.get(key);
            if (f == null) {
                return context.getString(key);
            }
            Object obj = f.evaluate(this);
            // A bound result is turned into text with toString, and a null result stays null
            // rather than becoming "null".
            return obj != null ? obj.toString() : null;
        }
    }

    final KeyFunction inner;
    final Map<String, KeyFunction> functions;

    BindingKeyFunction(KeyFunction inner, Map<String, KeyFunction> functions) {
        this.inner = inner;
        this.functions = functions;
    }

    @Override
    public Object evaluate(KeyContext context) {
        // A fresh wrapper is built on each call, so one instance can be evaluated against
        // different outer contexts.
        return inner.evaluate(new BindingContext(context, functions));
    }

}
