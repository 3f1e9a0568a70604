package com.torberex.gma.client.controllers;

public interface ITouchEventsListener {
}
