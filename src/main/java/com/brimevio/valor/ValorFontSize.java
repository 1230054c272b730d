/*
 * Named text sizes whose size() multiplies a base value by CompatibilityTester.compatibilityRatio,
 * giving pixels for setTextSize; e.g. kBodyText at ratio 1.5 is 18.
 */
package com.brimevio.valor;

// NOTE: this class controls the font size.
public enum ValorFontSize
{
    kSmallText(10.0f),
    kBodyText(12.0f),
    kSubHeader(15.0f),
    kHeader(20.0f);

    ValorFontSize(float aSize)
    {
        this.mSize = aSize;
    }


    public float size()
    {
        return this.mSize * CompatibilityTester.compatibilityRatio;
    }


    public float mSize;
}
