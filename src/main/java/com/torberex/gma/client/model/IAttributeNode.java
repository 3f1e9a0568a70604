package com.torberex.gma.client.model;

public interface IAttributeNode extends INode {
}
