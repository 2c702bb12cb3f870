// Stand-in for the host platform type kd.sdk.annotation.SdkDeprecated (the host cannot be had here).
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an API kept only for old callers. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkDeprecated {
}
