// {{ packageName }}, from the SQL app template stand-in.
const pc = require('picocolors');
const db = require('./config/database');
const first = require('./src/{{ moduleName }}');

console.log(pc.bold('{{ packageName }}') + ' by {{ authorName }} for {{ companyName }}');
console.log(`database: ${db.dialect} ${db.user}@${db.host}:${db.port}/${db.name}, .env: ${process.env.DATABASE_URL}`);
console.log(`module: ${first.title} (${first.service}), query layer: {{ orm }}, seed data: {{ seed }}`);
