/*
 * Declares an empty public class with no fields or methods.
 */
package com.elrira.xiaoer.until;

public class LoginWithWeChat {
}
