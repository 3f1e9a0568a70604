package com.torberex.gma.client.model;

public interface INode {
}
