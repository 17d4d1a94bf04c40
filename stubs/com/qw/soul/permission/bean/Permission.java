/*
 * Stand-in for SoulPermission's result of one permission (see SoulPermission).
 */
package com.qw.soul.permission.bean;

public class Permission {
}
