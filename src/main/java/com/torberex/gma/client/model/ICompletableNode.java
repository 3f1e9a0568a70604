package com.torberex.gma.client.model;

public interface ICompletableNode extends INode {
}
