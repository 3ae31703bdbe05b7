package com.galveren.ienglish.video.parser;

/**
 * Base of the parsers of a book's decoded XML lists; they parse through static methods.
 */
public abstract class BaseParser {
}
