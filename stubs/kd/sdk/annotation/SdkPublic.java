// Stand-in for the platform's annotation kd.sdk.annotation.SdkPublic.
package kd.sdk.annotation;

public @interface SdkPublic {
}
