package com.torberex.gma.client.model;

public interface IStackLayoutableNode extends INode {
}
