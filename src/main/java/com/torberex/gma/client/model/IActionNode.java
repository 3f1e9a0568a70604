package com.torberex.gma.client.model;

public interface IActionNode extends INode {
}
