/*
 * Six constants: five vendor names and STANDARD, in declaration order.
 */
package app.ui;

public enum OemVendor {
    XIAOMI,
    OPLUS,
    VIVO,
    HUAWEI,
    SAMSUNG,
    STANDARD;
}
