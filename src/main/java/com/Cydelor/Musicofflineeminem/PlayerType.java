package com.Cydelor.Musicofflineeminem;

/** How the player gets a track's audio. */
public enum PlayerType { STREAM }
