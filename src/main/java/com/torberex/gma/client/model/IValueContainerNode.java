package com.torberex.gma.client.model;

public interface IValueContainerNode extends INode {
}
