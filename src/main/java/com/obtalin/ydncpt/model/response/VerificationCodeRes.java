/*
 * Reply carrying only BaseRes's code, with no data of its own.
 */
package com.obtalin.ydncpt.model.response;

public class VerificationCodeRes extends BaseRes {
}
