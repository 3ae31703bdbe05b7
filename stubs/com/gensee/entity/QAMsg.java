/*
 * Stand-in for the live-class SDK's QAMsg (com.gensee.entity): only named in callbacks the app
 * leaves empty, so it carries nothing.
 */
package com.gensee.entity;

public class QAMsg {
}
