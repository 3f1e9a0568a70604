package com.torberex.gma.client.model;

public interface IActionContainerNode extends INode {
}
