package com.torberex.gma.client.model;

public interface IStretchableNode extends INode {
}
