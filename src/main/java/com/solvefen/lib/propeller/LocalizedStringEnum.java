/*
 * Keys that LocalizedString.localString maps to a text in the current language.
 */
package com.solvefen.lib.propeller;

public enum LocalizedStringEnum
{
	LSE_Timeout,
	LSE_Close,
	LSE_Yes,
	LSE_No,
	LSE_Network_Error,
	LSE_Connect_Social,
	LSE_Tournament_End_Warn,
	LSE_Tournament_Start;
}
