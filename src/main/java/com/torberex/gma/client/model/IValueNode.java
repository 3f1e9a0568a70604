package com.torberex.gma.client.model;

public interface IValueNode extends INode {
}
