package com.torberex.gma.client.model;

public interface IBackgroundActionNode extends IActionNode {
}
