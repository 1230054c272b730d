package com.brimevio.valor;

/**
 * Receives the guild chat events that GuildChat hands to its observers.
 */
public interface GuildChatMessageObserver {
	public void OnGuildJoined(GuildChat.Event e);
	public void OnGuildMemberAdded(GuildChat.Event e);
	public void OnGuildMemberRemoved(GuildChat.Event e);
	public void OnGuildMessageReceived(GuildChat.Event e);
}
