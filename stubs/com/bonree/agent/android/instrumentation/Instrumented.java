// Stand-in for the Bonree APM agent: a plain marker on instrumented classes.
package com.bonree.agent.android.instrumentation;

public @interface Instrumented {
}
