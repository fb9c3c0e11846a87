/*
 * Status code and body, which stay at 500 and a placeholder until filled in.
 */
package com.jallarix.FreddyRender.Common;

public class MyHttpResponse
{
    public int code = 500;
    public String body = "Response body not set";
}
