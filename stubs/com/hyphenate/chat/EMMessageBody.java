/*
 * Stand-in for the chat service SDK's message body (com.hyphenate.chat, not served): the base of
 * the text and voice bodies.
 */
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
