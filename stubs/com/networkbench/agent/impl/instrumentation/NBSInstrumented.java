// Stand-in for the NBS (Tingyun) APM agent: a plain marker on instrumented classes.
package com.networkbench.agent.impl.instrumentation;

public @interface NBSInstrumented {
}
