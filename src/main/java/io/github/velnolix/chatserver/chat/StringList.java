/*
 * A named list of strings that keeps every ArrayList operation unchanged.
 */
package io.github.velnolix.chatserver.chat;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
