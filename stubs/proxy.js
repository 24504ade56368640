// 替身：应用 AI 代理（POST /api/proxy）的本地小型替代，真实代理在此处无法获得。
// 只用 Node.js 自带模块，监听 127.0.0.1，端口默认 3000（node stubs/proxy.js [端口]）。
// 回复由请求算出：复述最后一条用户消息；用量按字符数计。
const http = require('http');

const port = Number(process.argv[2] || 3000);

function fail(res, status, text) {
    res.writeHead(status, { 'Content-Type': 'text/plain; charset=utf-8' });
    res.end(text);
}

http.createServer((req, res) => {
    if (req.method !== 'POST' || req.url !== '/api/proxy') return fail(res, 404, 'not found');
    let raw = '';
    req.setEncoding('utf8');
    req.on('data', (part) => { raw += part; });
    req.on('end', () => {
        if (!/^Bearer \S+/.test(req.headers.authorization || '')) return fail(res, 401, 'missing bearer token');
        let body;
        try { body = JSON.parse(raw); } catch (e) { return fail(res, 400, 'body is not JSON'); }
        if (!Array.isArray(body?.messages) || body.messages.length === 0) return fail(res, 400, 'no messages');

        const lastUser = body.messages.filter((m) => m.role === 'user').pop();
        const reply = '你说：' + (lastUser ? String(lastUser.content) : '');
        const prompt = body.messages.reduce((n, m) => n + [...String(m.content || '')].length, 0);
        const completion = [...reply].length;
        const usage = { prompt_tokens: prompt, completion_tokens: completion, total_tokens: prompt + completion };

        if (!body.stream) {
            res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
            return res.end(JSON.stringify({ choices: [{ index: 0, message: { role: 'assistant', content: reply }, finish_reason: 'stop' }], usage }));
        }
        res.writeHead(200, { 'Content-Type': 'text/event-stream; charset=utf-8' });
        const pieces = reply.match(/[\s\S]{1,3}/gu) || [];
        const send = (i) => {
            if (i < pieces.length) {
                res.write('data: ' + JSON.stringify({ choices: [{ index: 0, delta: { content: pieces[i] } }] }) + '\n\n');
                return setTimeout(send, 50, i + 1);
            }
            res.write('data: ' + JSON.stringify({ choices: [], usage }) + '\n\n');
            res.end('data: [DONE]\n\n');
        };
        send(0);
    });
}).listen(port, '127.0.0.1', () => console.log(`proxy stand-in on http://127.0.0.1:${port}/api/proxy`));
