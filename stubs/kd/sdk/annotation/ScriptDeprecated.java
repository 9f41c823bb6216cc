// Stand-in for the platform's annotation kd.sdk.annotation.ScriptDeprecated.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}
